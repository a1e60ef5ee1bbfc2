module cbsw.adept {
    requires transitive cbsw;
    requires java.desktop;
    exports cbsw.adept;
}
