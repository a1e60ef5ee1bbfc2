package cbsw.lhcb.pdmdb;

/**
 * HDLC unnumbered-frame control bytes that ScaDepp.sfTx sends to the GBT-SCA: SABM connects,
 * RSET resets.
 */
enum HdlcControl {
	UF_SABM((byte)0x2F),
	UF_RSET((byte)0x8F);

	final byte code;

	HdlcControl(byte code) { this.code = code; }
}
