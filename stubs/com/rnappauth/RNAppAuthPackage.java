// Stand-in for react-native-app-auth's React package: no native modules (see standin.EmptyReactPackage).
package com.rnappauth;

public class RNAppAuthPackage extends standin.EmptyReactPackage {
}
