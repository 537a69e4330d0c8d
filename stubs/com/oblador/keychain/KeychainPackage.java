// Stand-in for react-native-keychain's React package: no native modules (see standin.EmptyReactPackage).
package com.oblador.keychain;

public class KeychainPackage extends standin.EmptyReactPackage {
}
