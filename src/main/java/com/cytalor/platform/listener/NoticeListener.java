package com.cytalor.platform.listener;

/**
 * Gets the SDK's notices: 0 login succeeded, 1 login failed.
 */
public interface NoticeListener {
	void noticeResult(int state);
}
