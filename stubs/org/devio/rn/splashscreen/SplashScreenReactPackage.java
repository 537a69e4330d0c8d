// Stand-in for react-native-splash-screen's React package: no native modules (see standin.EmptyReactPackage).
package org.devio.rn.splashscreen;

public class SplashScreenReactPackage extends standin.EmptyReactPackage {
}
