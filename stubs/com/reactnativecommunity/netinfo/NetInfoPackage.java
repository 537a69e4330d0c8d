// Stand-in for @react-native-community/netinfo's React package: no native modules (see standin.EmptyReactPackage).
package com.reactnativecommunity.netinfo;

public class NetInfoPackage extends standin.EmptyReactPackage {
}
