/*
 * Forwards search text typed in the talk list activity to its list fragment.
 */
package com.service.meetingschedule;

import base.BaseListActivity;

class SearchListener extends BaseListActivity.SearchCallback {
	final PublicTalkListActivity activity;

	SearchListener(PublicTalkListActivity activity) {
		// The qualified super call binds this inner SearchCallback to the given activity.
		activity.super();
		this.activity = activity;
	}

	@Override
	public void onQueryChanged(String query) {
		this.activity.listFragment.search(query);
	}
}
