/*
 * Converts a 24-bit floating-point value into a Java float by imitating byte-wide machine
 * arithmetic. The value is a 16-bit two's-complement mantissa split into a high and a low byte,
 * plus an 8-bit exponent. Every routine reads and writes the same static byte registers, which
 * clip_byte keeps in 0..255, and results pass between routines through these fields, not through
 * return values. ftobcd repeatedly multiplies or divides ACCB/EXPB by a constant in ACCA/EXPA
 * until the exponent is in range, then turns the mantissa into an integer and then into packed BCD
 * digits. Convert reads five digits and rescales them by the counted steps.
 */
package com.valnomex.serial;

public class float24 {

    /**
     * ACCA, ACCB, ACCC and ACCD each hold one 16-bit value as a high and a low byte. ACCB with
     * EXPB is the working operand and result, ACCA with EXPA is the other operand, and ACCC
     * extends ACCB by two lower bytes during shifts.
     */
    static int ACCAHI;
    static int ACCALO;
    static int EXPA;
    static int ACCBHI;
    static int ACCBLO;
    static int EXPB;
    static int ACCCHI;
    static int ACCCLO;
    static int ACCDHI;
    static int ACCDLO;
    /**
     * Scratch bytes: TP_RAM1 is the pass counter in F_mpy and a partial sum in DDIV and ADJBCD,
     * and TP_RAM3 is the byte ADJBCD adjusts.
     */
    static int TP_RAM1;
    static int TP_RAM2;
    static int TP_RAM3;
    /**
     * Counts the right shifts F_DIV makes before dividing, and is reused as a 4-shift counter in
     * ftobcd.
     */
    static int TIMES;
    /**
     * Bit 7 marks a negative result: set by S_SIGN when the operand signs differ, and by BtoBCD
     * for a negative ACCB.
     */
    static int SIGN;
    static int COUNT;
    /**
     * C_MUL and C_DIV count the multiply and divide steps in ftobcd, and Convert undoes them as
     * powers of ten.
     */
    static int C_MUL;
    static int C_DIV;
    /**
     * Sign of the input, saved before scaling makes the mantissa positive.
     */
    static int FPOL;

    /**
     * omnipotent function, use it to constrain every operation between 0--255
     */
    static int clip_byte(int x) {
        // Java's % keeps the sign of the dividend, so negatives are lifted first: ~0x12 is -19,
        // which becomes 237 (0xED), the byte complement.
        while (x < 0) {
            x += 256;
        }
        return x % 256;
    }

    /**
     * operate increase on function
     */
    static int clip_inc(int x) {
        return clip_byte(x + 1);
    }

    /**
     * operate decrease on function
     */
    static int clip_dec(int x) {
        return clip_byte(x - 1);
    }

    /**
     * set ACCA 2's complement
     */
    static void NEG_A() {
        ACCALO = clip_byte(~ACCALO);
        ACCALO = clip_inc(ACCALO);
        // The low byte is zero after negation only if it was zero, which is the one case that
        // carries into the high byte. Decrementing before inverting gives ~(hi-1) = -hi; for
        // example, 0x0100 becomes 0xFF00.
        if (ACCALO == 0) {
            ACCAHI = clip_dec(ACCAHI);
        }
        ACCAHI = clip_byte(~ACCAHI);
    }

    /**
     * set the sign
     */
    static void S_SIGN() {
        // Bit 7 of the XOR is set when the high bytes differ in sign; both operands are then made
        // positive magnitudes.
        SIGN = clip_byte(ACCAHI ^ ACCBHI);
        if ((ACCBHI & 0x80) != 0) {
            ACCBLO = clip_byte(~ACCBLO);
            ACCBLO = clip_inc(ACCBLO);
            if (ACCBLO == 0) {
                ACCBHI = clip_dec(ACCBHI);
            }
            ACCBHI = clip_byte(~ACCBHI);
        }
        if ((ACCAHI & 0x80) == 0x80) {
            NEG_A();
        }
    }

    /**
     * move ACCB into ACCD as the multiplier, clear ACCB and set the bit counter
     */
    static void SETUP() {
        // TP_RAM1 = 15 makes F_mpy take 15 passes, one per magnitude bit of the multiplier.
        TP_RAM1 = 15;
        ACCDHI = ACCBHI;
        ACCDLO = ACCBLO;
        ACCBHI = 0;
        ACCBLO = 0;
    }

    /**
     * operate add on function
     */
    static void D_ADD() {
        // The low bytes overflow exactly when ACCALO + ACCBLO >= 256; with ACCBLO 0 the bound is
        // 256, so no carry is possible.
        if (ACCALO >= (256 - ACCBLO)) {
            ACCBHI = clip_inc(ACCBHI);
        }
        ACCBLO = clip_byte(ACCBLO + ACCALO);
        ACCBHI = clip_byte(ACCBHI + ACCAHI);
    }

    /**
     * shift left
     */
    static void SHFTSL() {
        // Shifts the 32-bit chain ACCBHI:ACCBLO:ACCCHI:ACCCLO left one bit, each byte taking in
        // the top bit of the byte below it; the top bit of ACCBHI is dropped.
        int ram1 = clip_byte(ACCBLO & 0x80);
        ACCBHI = clip_byte(ACCBHI << 1);
        ram1 = clip_byte(ram1 >> 7);
        ACCBHI = clip_byte(ACCBHI | ram1);
        ram1 = clip_byte(ACCCHI & 0x80);
        ACCBLO = clip_byte(ACCBLO << 1);
        ram1 = clip_byte(ram1 >> 7);
        ACCBLO = clip_byte(ACCBLO | ram1);
        ram1 = clip_byte(ACCCLO & 0x80);
        ACCCHI = clip_byte(ACCCHI << 1);
        ram1 = clip_byte(ram1 >> 7);
        ACCCHI = clip_byte(ACCCHI | ram1);
        ACCCLO = clip_byte(ACCCLO << 1);
    }

    /**
     * normalize the ACCB mantissa, adjusting EXPB for each shift
     */
    static void F_norm() {
        // A zero mantissa never gets bit 6 set and would loop forever, so it is left as it is.
        if (ACCBHI == 0 && ACCBLO == 0) {
            return;
        }
        if ((ACCBHI & 0x80) == 0) {
            // Shifts until bit 6 is set, reducing EXPB once per shift; for example, ACCBHI 0x10
            // takes two shifts to reach 0x40, and EXPB drops by 2.
            while ((ACCBHI & 0x40) == 0) {
                SHFTSL();
                EXPB = clip_dec(EXPB);
            }
            return;
        } else {
            while ((ACCBHI & 0x40) == 0) {
                SHFTSL();
                // For a negative mantissa, bit 7 is forced back on after each shift so the sign
                // survives.
                ACCBHI = clip_byte(ACCBHI | 0x80);
                EXPB = clip_dec(EXPB);
            }
        }
    }

    /**
     * multiply ACCB by ACCA, result in ACCB/EXPB
     */
    static void F_mpy() {
        S_SIGN();
        SETUP();
        ACCCHI = 0;
        ACCCLO = 0;
        int temp1;
        while (true) {
            // Each pass shifts ACCD right, adds ACCA into ACCB when the bit shifted out was 1,
            // then shifts ACCB:ACCC right, leaving the product spread across all four bytes.
            temp1 = clip_byte(ACCDHI & 1);
            ACCDHI = clip_byte(ACCDHI >> 1);
            temp1 = clip_byte(temp1 << 7);
            int temp2 = clip_byte(ACCDLO & 1);
            ACCDLO = clip_byte(ACCDLO >> 1);
            ACCDLO = clip_byte(ACCDLO | temp1);
            if (temp2 != 0) {
                D_ADD();
            }
            temp1 = clip_byte(ACCCHI & 1);
            temp1 = clip_byte(temp1 << 7);
            ACCCLO = clip_byte(ACCCLO >> 1);
            ACCCLO = clip_byte(ACCCLO | temp1);
            temp1 = clip_byte(ACCBLO & 1);
            temp1 = clip_byte(temp1 << 7);
            ACCCHI = clip_byte(ACCCHI >> 1);
            ACCCHI = clip_byte(ACCCHI | temp1);
            temp1 = clip_byte(ACCBHI & 1);
            temp1 = clip_byte(temp1 << 7);
            ACCBLO = clip_byte(ACCBLO >> 1);
            ACCBLO = clip_byte(ACCBLO | temp1);
            ACCBHI = clip_byte(ACCBHI >> 1);
            TP_RAM1 = clip_dec(TP_RAM1);
            if (TP_RAM1 != 0) {
                continue;
            }
            break;
        }
        // Multiplying adds the exponents; the cases below then lift the significant bytes when the
        // high part of the product is zero.
        EXPB = clip_byte(EXPB + EXPA);
        // With ACCB empty, the product lies entirely in ACCC, which becomes the mantissa after one
        // right shift, with the exponent lowered by 15.
        if (ACCBHI == 0 && ACCBLO == 0) {
            ACCBHI = ACCCHI;
            ACCBLO = ACCCLO;
            temp1 = clip_byte(ACCBHI & 1);
            ACCBHI = clip_byte(ACCBHI >> 1);
            temp1 = clip_byte(temp1 << 7);
            ACCBLO = clip_byte(ACCBLO >> 1);
            ACCBLO = clip_byte(ACCBLO | temp1);
            EXPB = clip_byte(EXPB - 15);
        } else if (ACCBHI == 0) {
            ACCBHI = ACCBLO;
            ACCBLO = ACCCHI;
            temp1 = clip_byte(ACCBHI & 1);
            ACCBHI = clip_byte(ACCBHI >> 1);
            temp1 = clip_byte(temp1 << 7);
            ACCBLO = clip_byte(ACCBLO >> 1);
            ACCBLO = clip_byte(ACCBLO | temp1);
            EXPB = clip_byte(EXPB - 7);
        }
        F_norm();
        if ((SIGN & 0x80) == 0) {
            return;
        }
        // When SIGN bit 7 is set, the four bytes are complemented from the low byte up, each
        // higher byte being decremented when the byte below it ends at zero.
        ACCCLO = clip_byte(~ACCCLO);
        ACCCLO = clip_inc(ACCCLO);
        if (ACCCLO == 0) {
            ACCCHI = clip_dec(ACCCHI);
        }
        ACCCHI = clip_byte(~ACCCHI);
        if (ACCCHI == 0) {
            ACCBLO = clip_dec(ACCBLO);
        }
        ACCBLO = clip_byte(~ACCBLO);
        if (ACCBLO == 0) {
            ACCBHI = clip_dec(ACCBHI);
        }
        ACCBHI = clip_byte(~ACCBHI);
    }

    /**
     * set ACCB 2's complement
     */
    static void NEG_B() {
        // ~(x-1) equals -x, so this matches NEG_A; for example, 0x0100 becomes 0xFF00, with the
        // borrow taken only when the low byte started at 0.
        ACCBLO = clip_dec(ACCBLO);
        ACCBLO = clip_byte(~ACCBLO);
        if (ACCBLO == 0) {
            ACCBHI = clip_dec(ACCBHI);
        }
        ACCBHI = clip_byte(~ACCBHI);
    }

    /**
     * binary divide
     */
    static void DDIV() {
        // ACCDHI counts 15 passes, each producing one quotient bit in ACCCLO.
        ACCDHI = 15;
        int ram1;
        do {
            // Keeps the high byte before the shift so the bit shifted out of it can be tested
            // below.
            ACCDLO = ACCBHI;
            ram1 = clip_byte(ACCBLO & 0x80);
            ACCBHI = clip_byte(ACCBHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCBHI = clip_byte(ACCBHI | ram1);
            ram1 = clip_byte(ACCCHI & 0x80);
            ACCBLO = clip_byte(ACCBLO << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCBLO = clip_byte(ACCBLO | ram1);
            ram1 = clip_byte(ACCCLO & 0x80);
            ACCCHI = clip_byte(ACCCHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCCHI = clip_byte(ACCCHI | ram1);
            ACCCLO = clip_byte(ACCCLO << 1);
            TP_RAM2 = ACCBHI;
            // Adds ACCA, which F_DIV has negated, to the shifted ACCB; a carry out of the high
            // byte means the divisor fitted.
            if (ACCALO >= (256 - ACCBLO)) {
                TP_RAM2 = clip_inc(TP_RAM2);
            }
            TP_RAM1 = clip_byte(ACCALO + ACCBLO);
            ram1 = clip_byte(ACCAHI + TP_RAM2);
            // With no bit shifted out and no carry, the divisor did not fit, so the trial sum is
            // discarded and the quotient bit stays 0.
            if ((ACCDLO & 0x80) == 0 && ACCAHI < (256 - TP_RAM2)) {
                ACCDHI = clip_dec(ACCDHI);
            } else {
                ACCBHI = ram1;
                ACCBLO = TP_RAM1;
                ACCCLO = clip_inc(ACCCLO);
                ACCDHI = clip_dec(ACCDHI);
            }
        } while (ACCDHI != 0);
        ACCBHI = ACCCHI;
        ACCBLO = ACCCLO;
    }

    /**
     * divide ACCB by ACCA, result in ACCB/EXPB
     */
    static void F_DIV() {
        S_SIGN();
        ACCCHI = 0;
        ACCCLO = 0;
        // ACCC is cleared first so normalizing shifts zeros into ACCB; a zero divisor then returns
        // with ACCB normalized.
        F_norm();
        ACCCLO = 0;
        ACCCHI = 0;
        TIMES = 0;
        if (ACCAHI == 0 && ACCALO == 0) {
            return;
        }
        // Negating the divisor turns each addition below into a subtraction.
        NEG_A();
        while (true) {
            ACCDLO = ACCBHI;
            if (ACCALO >= (256 - ACCBLO)) {
                ACCDLO = clip_inc(ACCDLO);
            }
            int temp = ACCDLO;
            ACCDLO = clip_byte(ACCDLO + ACCAHI);
            // No carry means ACCB is now smaller than the divisor; until then, ACCB:ACCCHI is
            // halved and TIMES records the shifts so that the quotient fits in 15 bits.
            if (temp < (256 - ACCAHI)) {
                break;
            }
            temp = clip_byte(ACCBLO & 1);
            temp = clip_byte(temp << 7);
            ACCCHI = clip_byte(ACCCHI >> 1);
            ACCCHI = clip_byte(ACCCHI | temp);
            temp = clip_byte(ACCBHI & 1);
            temp = clip_byte(temp << 7);
            ACCBLO = clip_byte(ACCBLO >> 1);
            ACCBLO = clip_byte(ACCBLO | temp);
            ACCBHI = clip_byte(ACCBHI >> 1);
            TIMES = clip_inc(TIMES);
        }
        DDIV();
        // Quotient exponent = EXPB + TIMES - EXPA.
        EXPB = clip_byte(EXPB + TIMES);
        EXPB = clip_byte(EXPB - EXPA);
        F_norm();
        if ((SIGN & 0x80) != 0) {
            NEG_B();
        }
        // A second negation gives ACCA back the value it had after S_SIGN, so repeated calls can
        // reuse it.
        NEG_A();
    }

    /**
     * shift ACCB right until EXPB reaches 15
     */
    static void FTOW3() {
        int temp1 = 0;
        // Each right shift doubles the unit of the mantissa, so EXPB is raised to 15 to leave a
        // plain integer; for example, 0x6000 with EXPB 13 becomes 0x1800.
        while (EXPB != 15) {
            temp1 = clip_byte(ACCBHI & 1);
            ACCBHI = clip_byte(ACCBHI >> 1);
            temp1 = clip_byte(temp1 << 7);
            ACCBLO = clip_byte(ACCBLO >> 1);
            ACCBLO = clip_byte(ACCBLO | temp1);
            EXPB = clip_inc(EXPB);
        }
    }

    /**
     * BCD adjust of both nibbles of TP_RAM3
     */
    static void ADJBCD() {
        // Adding 3 sets bit 3 only for a low digit of 5 or more, and adding 0x30 sets bit 7 only
        // for a high digit of 5 or more; for example, 0x05 becomes 0x08 and 0x04 is left
        // unchanged.
        TP_RAM1 = clip_byte(TP_RAM3 + 3);
        if ((TP_RAM1 & 8) != 0) {
            TP_RAM3 = TP_RAM1;
        }
        TP_RAM1 = clip_byte(TP_RAM3 + 48);
        if ((TP_RAM1 & 0x80) != 0) {
            TP_RAM3 = TP_RAM1;
        }
    }

    /**
     * convert the 16-bit ACCB into BCD digits in ACCCHI, ACCCLO and ACCDHI
     */
    static void BtoBCD() {
        SIGN = 0;
        if ((ACCBHI & 0x80) != 0) {
            SIGN = clip_byte(SIGN | 0x80);
            NEG_B();
        }
        // Shift-and-add-3 over 16 bits: digits collect in ACCCHI:ACCCLO:ACCDHI, and the adjust
        // runs after every shift except the last; for example, 256 gives 0x00, 0x02, 0x56.
        COUNT = 16;
        ACCCHI = 0;
        ACCCLO = 0;
        ACCDHI = 0;
        int ram1;
        while (true) {
            ram1 = clip_byte(ACCCLO & 0x80);
            ACCCHI = clip_byte(ACCCHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCCHI = clip_byte(ACCCHI | ram1);
            ram1 = clip_byte(ACCDHI & 0x80);
            ACCCLO = clip_byte(ACCCLO << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCCLO = clip_byte(ACCCLO | ram1);
            ram1 = clip_byte(ACCBHI & 0x80);
            ACCDHI = clip_byte(ACCDHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCDHI = clip_byte(ACCDHI | ram1);
            ram1 = clip_byte(ACCBLO & 0x80);
            ACCBHI = clip_byte(ACCBHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCBHI = clip_byte(ACCBHI | ram1);
            ACCBLO = clip_byte(ACCBLO << 1);
            COUNT = clip_dec(COUNT);
            if (COUNT == 0) {
                return;
            }
            TP_RAM3 = ACCDHI;
            ADJBCD();
            ACCDHI = TP_RAM3;
            TP_RAM3 = ACCCLO;
            ADJBCD();
            ACCCLO = TP_RAM3;
            TP_RAM3 = ACCCHI;
            ADJBCD();
            ACCCHI = TP_RAM3;
        }
    }

    /**
     * scale the float in ACCB/EXPB and convert it to BCD digits,
     * counting the decimal scaling steps in C_MUL and C_DIV
     */
    static void ftobcd() {
        C_MUL = 0;
        C_DIV = 0;
        // ACCAHI 0 makes SIGN reflect only the sign of ACCB, which S_SIGN then makes positive.
        ACCAHI = 0;
        S_SIGN();
        FPOL = SIGN;
        // Constant operand for every multiply and divide step below.
        ACCAHI = 80;
        ACCALO = 0;
        EXPA = 4;
        // Exponents with bit 7 set count as negative; the loops raise EXPB to at least 12, then
        // lower it below 16.
        while ((EXPB & 0x80) != 0) {
            F_mpy();
            C_MUL = clip_inc(C_MUL);
        }
        while (EXPB < 12) {
            F_mpy();
            C_MUL = clip_inc(C_MUL);
        }
        while (EXPB >= 16) {
            F_DIV();
            C_DIV = clip_inc(C_DIV);
        }
        FTOW3();
        BtoBCD();
        // A nonzero fifth digit already fills the five-digit window.
        if (ACCCHI != 0) {
            return;
        }
        TIMES = 4;
        // Shifts the digits left one place, e.g. 0,3,2,7,6 becomes 3,2,7,6,0. This multiplies the
        // value by ten, which one more C_MUL or one less C_DIV cancels.
        do {
            int ram1 = clip_byte(ACCCLO & 0x80);
            ACCCHI = clip_byte(ACCCHI << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCCHI = clip_byte(ACCCHI | ram1);
            ram1 = clip_byte(ACCDHI & 0x80);
            ACCCLO = clip_byte(ACCCLO << 1);
            ram1 = clip_byte(ram1 >> 7);
            ACCCLO = clip_byte(ACCCLO | ram1);
            ACCDHI = clip_byte(ACCDHI << 1);
            TIMES = clip_dec(TIMES);
        } while (TIMES != 0);
        if (C_DIV == 0) {
            C_MUL = clip_inc(C_MUL);
            return;
        } else {
            C_DIV = clip_dec(C_DIV);
        }
    }

    /**
     * convert a 24-bit float (mantissa h:m, exponent l) to a Java float
     */
    public static float Convert(int h, int m, int l) {
        // Every routine works on the shared static fields, so one call must finish before another
        // starts. The sign of the input is kept in FPOL and given back to the result.
        ACCBHI = clip_byte(h);
        ACCBLO = clip_byte(m);
        EXPB = clip_byte(l);

        ftobcd();

        // The low nibble of ACCCHI is the most significant of the five digits, and the low nibble
        // of ACCDHI is the units digit.
        int dig5 = clip_byte(ACCCHI & 0x0f);
        int dig4 = clip_byte((ACCCLO >> 4) & 0x0f);
        int dig3 = clip_byte(ACCCLO & 0x0f);
        int dig2 = clip_byte((ACCDHI >> 4) & 0x0f);
        int dig1 = clip_byte(ACCDHI & 0x0f);
        int number = dig5 * 10000 + dig4 * 1000 + dig3 * 100 + dig2 * 10 + dig1;
        float result = number;
        // Divides by 10 once for each counted multiply step.
        for (int i = 0; i < C_MUL; i++) {
            result /= 10;
        }
        // C_DIV counts the divisions by ten the digits leave out, e.g. digits 3,2,7,6,0 with C_DIV 1
        // give 327600.
        for (int i = 0; i < C_DIV; i++) {
            result *= 10;
        }
        // Bit 7 of FPOL restores the sign of the input.
        return (FPOL & 0x80) != 0 ? -result : result;
    }

}
