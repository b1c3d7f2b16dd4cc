// Stand-in for the TalkingData React Native package: it serves no module here.
package com.talkingdata.sdk;

import com.facebook.react.ReactPackage;

public class TalkingDataSDKPackage implements ReactPackage {}
