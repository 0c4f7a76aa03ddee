package c.d.c.i;

import app.util.StringHelpers;
import com.itextpdf.xmp.XMPException;

public abstract class b_2 {
    public int options = 0;

    /**
     * Flags are checked against getValidOptions() before they are stored. Any bit outside that mask throws XMPException,
     * so options stays 0.
     */
    public b_2(int options) throws XMPException {
        this.assertOptionsValid(options);
        this.options = options;
    }

    public b_2() {
    }

    public void assertConsistency(int options) throws XMPException {
    }

    // rejects any bit outside the mask returned by getValidOptions()
    public final void assertOptionsValid(int options) throws XMPException {
        // Example: if getValidOptions() returns 0x0F and options is 0x31, invalidBits is 0x30 and the message
        // reports "0x30".
        int invalidBits = options & ~getValidOptions();
        if (invalidBits != 0) {
            throw new XMPException(StringHelpers.newBuilder("The option bit(s) 0x").append(Integer.toHexString(invalidBits)).append(" are invalid!").toString(), 103);
        }
        this.assertConsistency(options);
    }

    public boolean getOption(int optionBit) {
        return (optionBit & this.options) != 0;
    }

    public abstract int getValidOptions();

    public void setOption(int optionBit, boolean value) {
        // Sets or clears only the given bits, and does not check them against getValidOptions().
        this.options = value ? this.options | optionBit : this.options & ~optionBit;
    }

    @Override
    public String toString() {
        return StringHelpers.newBuilder("0x").append(Integer.toHexString(this.options)).toString();
    }

    @Override
    public boolean equals(Object obj) {
        return this.options == ((b_2)obj).options;
    }

    @Override
    public int hashCode() {
        return this.options;
    }
}
