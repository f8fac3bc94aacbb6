/*
 * A HolderBase subclass whose toString renders the value through a BigNumber built from this
 * holder and its tag.
 */
package com.soltato.mobile.MagicMRSPhone;

final class IntHolder extends HolderBase
{
    int tag = 1;

    IntHolder() {}

    IntHolder(int tag)
    {
        super(1);
    }
    public final String toString()
    {
        BigNumber bi = new BigNumber(this, this.tag);
        return bi.toString();
    }
}
