/*
 * A mutable int that BigNumber's package constructor reads.
 */
package com.soltato.mobile.MagicMRSPhone;

class HolderBase
{
    int value;

    HolderBase() {}

    HolderBase(int value)
    {
        this.value = value;
    }
}
