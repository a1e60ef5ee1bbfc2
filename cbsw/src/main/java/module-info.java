/**
 * Opens cbsw so JAXB can reach its fields by reflection.
 */
module cbsw {
    requires java.prefs;
    requires java.desktop;
    requires java.xml.bind;
    requires java.activation;
    exports cbsw;
    opens cbsw;
}
