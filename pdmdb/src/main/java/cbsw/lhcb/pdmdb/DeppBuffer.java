/*
 * Names the DEPP buffers, each carrying a fixed integer base value.
 */
package cbsw.lhcb.pdmdb;

public enum DeppBuffer
{
  CONFIG(0x80),
  PDMDB0SMBRD(0xE0),
  PDMDB0SMB(0x60),
  HDLCRX(0xC0),
  HDLCTX(0x40);

  int base;
  
  private DeppBuffer(int base)
  {
    this.base=base;
  }
}
