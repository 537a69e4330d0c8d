// Stand-in for react-native-intercom's React package: no native modules (see standin.EmptyReactPackage).
package com.robinpowered.react.Intercom;

public class IntercomPackage extends standin.EmptyReactPackage {
}
