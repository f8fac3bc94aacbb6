/*
 * A BigInteger from a sign and magnitude; the package-private constructor takes the magnitude from
 * a HolderBase's value.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.math.BigInteger;

public final class BigNumber extends BigInteger
{
    public BigNumber(int signum, byte[] magnitude)
    {
        super(signum, magnitude);
    }

    BigNumber(HolderBase holder, int sign)
    {
        super(sign, BigInteger.valueOf(holder.value).toByteArray());
    }
}
