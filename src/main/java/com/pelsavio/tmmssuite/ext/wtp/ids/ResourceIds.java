/*
 * Static lookup tables from an integer index to Android string resource ids, filled by static
 * initializers when the class is first initialized. In alertStringIds, entry i is
 * R.string.block_type_name_i; in extraStringIds, entry i is R.string.risk_type_name_i.
 */
package com.pelsavio.tmmssuite.ext.wtp.ids;

import com.pelsavio.tmmspersonal.apac.R;

public class ResourceIds {

    /**
     * All 99 slots are filled, so valid indexes run from 0 to 98. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] alertStringIds = new int[99];

    static {
        // Field initializers and static blocks run in textual order, so the array is allocated
        // before this block fills it.
        alertStringIds[0] = R.string.block_type_name_0;
        alertStringIds[1] = R.string.block_type_name_1;
        alertStringIds[2] = R.string.block_type_name_2;
        alertStringIds[3] = R.string.block_type_name_3;
        alertStringIds[4] = R.string.block_type_name_4;
        alertStringIds[5] = R.string.block_type_name_5;
        alertStringIds[6] = R.string.block_type_name_6;
        alertStringIds[7] = R.string.block_type_name_7;
        alertStringIds[8] = R.string.block_type_name_8;
        alertStringIds[9] = R.string.block_type_name_9;
        alertStringIds[10] = R.string.block_type_name_10;
        alertStringIds[11] = R.string.block_type_name_11;
        alertStringIds[12] = R.string.block_type_name_12;
        alertStringIds[13] = R.string.block_type_name_13;
        alertStringIds[14] = R.string.block_type_name_14;
        alertStringIds[15] = R.string.block_type_name_15;
        alertStringIds[16] = R.string.block_type_name_16;
        alertStringIds[17] = R.string.block_type_name_17;
        alertStringIds[18] = R.string.block_type_name_18;
        alertStringIds[19] = R.string.block_type_name_19;
        alertStringIds[20] = R.string.block_type_name_20;
        alertStringIds[21] = R.string.block_type_name_21;
        alertStringIds[22] = R.string.block_type_name_22;
        alertStringIds[23] = R.string.block_type_name_23;
        alertStringIds[24] = R.string.block_type_name_24;
        alertStringIds[25] = R.string.block_type_name_25;
        alertStringIds[26] = R.string.block_type_name_26;
        alertStringIds[27] = R.string.block_type_name_27;
        alertStringIds[28] = R.string.block_type_name_28;
        alertStringIds[29] = R.string.block_type_name_29;
        alertStringIds[30] = R.string.block_type_name_30;
        alertStringIds[31] = R.string.block_type_name_31;
        alertStringIds[32] = R.string.block_type_name_32;
        alertStringIds[33] = R.string.block_type_name_33;
        alertStringIds[34] = R.string.block_type_name_34;
        alertStringIds[35] = R.string.block_type_name_35;
        alertStringIds[36] = R.string.block_type_name_36;
        alertStringIds[37] = R.string.block_type_name_37;
        alertStringIds[38] = R.string.block_type_name_38;
        alertStringIds[39] = R.string.block_type_name_39;
        alertStringIds[40] = R.string.block_type_name_40;
        alertStringIds[41] = R.string.block_type_name_41;
        alertStringIds[42] = R.string.block_type_name_42;
        alertStringIds[43] = R.string.block_type_name_43;
        alertStringIds[44] = R.string.block_type_name_44;
        alertStringIds[45] = R.string.block_type_name_45;
        alertStringIds[46] = R.string.block_type_name_46;
        alertStringIds[47] = R.string.block_type_name_47;
        alertStringIds[48] = R.string.block_type_name_48;
        alertStringIds[49] = R.string.block_type_name_49;
        alertStringIds[50] = R.string.block_type_name_50;
        alertStringIds[51] = R.string.block_type_name_51;
        alertStringIds[52] = R.string.block_type_name_52;
        alertStringIds[53] = R.string.block_type_name_53;
        alertStringIds[54] = R.string.block_type_name_54;
        alertStringIds[55] = R.string.block_type_name_55;
        alertStringIds[56] = R.string.block_type_name_56;
        alertStringIds[57] = R.string.block_type_name_57;
        alertStringIds[58] = R.string.block_type_name_58;
        alertStringIds[59] = R.string.block_type_name_59;
        alertStringIds[60] = R.string.block_type_name_60;
        alertStringIds[61] = R.string.block_type_name_61;
        alertStringIds[62] = R.string.block_type_name_62;
        alertStringIds[63] = R.string.block_type_name_63;
        alertStringIds[64] = R.string.block_type_name_64;
        alertStringIds[65] = R.string.block_type_name_65;
        alertStringIds[66] = R.string.block_type_name_66;
        alertStringIds[67] = R.string.block_type_name_67;
        alertStringIds[68] = R.string.block_type_name_68;
        alertStringIds[69] = R.string.block_type_name_69;
        alertStringIds[70] = R.string.block_type_name_70;
        alertStringIds[71] = R.string.block_type_name_71;
        alertStringIds[72] = R.string.block_type_name_72;
        alertStringIds[73] = R.string.block_type_name_73;
        alertStringIds[74] = R.string.block_type_name_74;
        alertStringIds[75] = R.string.block_type_name_75;
        alertStringIds[76] = R.string.block_type_name_76;
        alertStringIds[77] = R.string.block_type_name_77;
        alertStringIds[78] = R.string.block_type_name_78;
        alertStringIds[79] = R.string.block_type_name_79;
        alertStringIds[80] = R.string.block_type_name_80;
        alertStringIds[81] = R.string.block_type_name_81;
        alertStringIds[82] = R.string.block_type_name_82;
        alertStringIds[83] = R.string.block_type_name_83;
        alertStringIds[84] = R.string.block_type_name_84;
        alertStringIds[85] = R.string.block_type_name_85;
        alertStringIds[86] = R.string.block_type_name_86;
        alertStringIds[87] = R.string.block_type_name_87;
        alertStringIds[88] = R.string.block_type_name_88;
        alertStringIds[89] = R.string.block_type_name_89;
        alertStringIds[90] = R.string.block_type_name_90;
        alertStringIds[91] = R.string.block_type_name_91;
        alertStringIds[92] = R.string.block_type_name_92;
        alertStringIds[93] = R.string.block_type_name_93;
        alertStringIds[94] = R.string.block_type_name_94;
        alertStringIds[95] = R.string.block_type_name_95;
        alertStringIds[96] = R.string.block_type_name_96;
        alertStringIds[97] = R.string.block_type_name_97;
        // The last slot of the array; a new name also needs a larger array size.
        alertStringIds[98] = R.string.block_type_name_98;

    }

    /**
     * Four slots, so valid indexes run from 0 to 3.
     */
    public static int[] extraStringIds = new int[4];

    static {
        // Same index-to-suffix pattern, filled right after the array above is allocated.
        extraStringIds[0] = R.string.risk_type_name_0;
        extraStringIds[1] = R.string.risk_type_name_1;
        extraStringIds[2] = R.string.risk_type_name_2;
        // The last slot; a fifth name needs a larger array.
        extraStringIds[3] = R.string.risk_type_name_3;

    }

}
