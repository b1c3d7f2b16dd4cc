// Stand-in for the WeChat library's React Native package: it serves no module here.
package com.wechatlib;

import com.facebook.react.ReactPackage;

public class WeChatLibPackage implements ReactPackage {}
