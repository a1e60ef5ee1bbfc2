/**
 * Declares the module's dependencies and opens its package so JAXB and reflective method lookup
 * can reach its members.
 */
module cbsw.lhcb.pdmdb
{
  requires cbsw;
  requires cbsw.adept;
  requires cbsw.gui;
  requires java.prefs;
  requires java.desktop;
  requires java.xml.bind;
  requires com.sun.xml.bind;
  requires java.activation;
  requires jfreechart;


  opens cbsw.lhcb.pdmdb;
}
