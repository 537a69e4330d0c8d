// Stand-in for @react-native-community/checkbox's React package: no native modules (see standin.EmptyReactPackage).
package com.reactnativecommunity.checkbox;

public class ReactCheckBoxPackage extends standin.EmptyReactPackage {
}
