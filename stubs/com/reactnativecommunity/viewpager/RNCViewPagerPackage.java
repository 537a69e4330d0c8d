// Stand-in for @react-native-community/viewpager's React package: no native modules (see standin.EmptyReactPackage).
package com.reactnativecommunity.viewpager;

public class RNCViewPagerPackage extends standin.EmptyReactPackage {
}
