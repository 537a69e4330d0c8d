// Stand-in for @react-native-community/async-storage's React package: no native modules (see standin.EmptyReactPackage).
package com.reactnativecommunity.asyncstorage;

public class AsyncStoragePackage extends standin.EmptyReactPackage {
}
