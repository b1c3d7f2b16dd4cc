// Stand-in for the Alibaba Cloud push SDK's CPushMessage: a message (not a notification) pushed to the app.
package com.alibaba.sdk.android.push.model;

/**
 * Only title and content; the SDK's class also has a message id.
 */
public class CPushMessage {
  private final String mTitle;
  private final String mContent;

  public CPushMessage(String title, String content) {
    mTitle = title;
    mContent = content;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getContent() {
    return mContent;
  }
}
