/**
 * Declares the module's dependencies, and opens the package so JAXB can reflectively populate
 * annotated fields.
 */
module cbsw.lhcb.chimaera {
    requires cbsw;
    requires cbsw.adept;
    requires cbsw.gui;
    requires java.prefs;
    requires java.desktop;
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.activation;
    exports cbsw.lhcb.chimaera2;
    opens cbsw.lhcb.chimaera2;
}
