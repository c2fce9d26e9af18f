/*
 * Each feed of a reports page describes one form: its identity and texts, a post button and the
 * list of controls to fill in. Some controls also carry a list of choices.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A reports page: one report form per feed.
 */
public interface IReportsPageData extends IPageData<IReportsPageData.IReportFeedData> {

	interface IReportFeedData extends IPageData.IPageFeedData<Void, Void> {

		String getId();

		String getName();

		String getDescription();

		String getLogoImageUrl();

		String getVersion();

		String getSuccessMessage();

		IReportFeedPostButton getPostButton();

		List<IReportControl> getControlsList();

		/**
		 * The form's send button; only its caption is given here.
		 */
		interface IReportFeedPostButton {
			String getCaption();
		}

		interface IReportControl {

			String getId();

			String getCaption();

			String getType();

			String getSubType();

			boolean isMandatory();

			boolean isActive();

			/**
			 * @return The choices, or null when the control has none
			 */
			List<IReportControlItem> getItems();

			/**
			 * One choice of a control, with its caption and its value kept as separate strings.
			 */
			interface IReportControlItem {
				String getCaption();

				String getValue();
			}
		}
	}
}
