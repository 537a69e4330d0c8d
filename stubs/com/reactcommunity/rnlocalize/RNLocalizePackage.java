// Stand-in for react-native-localize's React package: no native modules (see standin.EmptyReactPackage).
package com.reactcommunity.rnlocalize;

public class RNLocalizePackage extends standin.EmptyReactPackage {
}
