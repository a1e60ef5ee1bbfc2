/**
 * Exports cbsw.gui and passes java.desktop and jfreechart on to modules that read it.
 */
module cbsw.gui {
    requires transitive java.desktop;
    requires java.prefs;
    requires transitive jfreechart;
    requires org.jfree.jfreesvg;
    exports cbsw.gui;
}
