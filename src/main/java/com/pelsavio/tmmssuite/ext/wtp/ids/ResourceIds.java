package com.pelsavio.tmmssuite.ext.wtp.ids;

/**
 * Lookup tables from an index to a string resource id.
 */
public class ResourceIds {

    /**
     * All 99 slots are filled, so valid indexes run from 0 to 98. Any other index throws
     * ArrayIndexOutOfBoundsException. The ids are literal ints, not R references, so this table
     * must be updated to match whenever the string resources are regenerated.
     */
    public static int[] alertStringIds = new int[99];

    static {
        alertStringIds[0] = 2131755237;
        alertStringIds[1] = 2131755238;
        alertStringIds[2] = 2131755249;
        alertStringIds[3] = 2131755260;
        alertStringIds[4] = 2131755271;
        alertStringIds[5] = 2131755282;
        alertStringIds[6] = 2131755293;
        alertStringIds[7] = 2131755304;
        alertStringIds[8] = 2131755315;
        alertStringIds[9] = 2131755326;
        alertStringIds[10] = 2131755239;
        alertStringIds[11] = 2131755240;
        alertStringIds[12] = 2131755241;
        alertStringIds[13] = 2131755242;
        alertStringIds[14] = 2131755243;
        alertStringIds[15] = 2131755244;
        alertStringIds[16] = 2131755245;
        alertStringIds[17] = 2131755246;
        alertStringIds[18] = 2131755247;
        alertStringIds[19] = 2131755248;
        alertStringIds[20] = 2131755250;
        alertStringIds[21] = 2131755251;
        alertStringIds[22] = 2131755252;
        alertStringIds[23] = 2131755253;
        alertStringIds[24] = 2131755254;
        alertStringIds[25] = 2131755255;
        alertStringIds[26] = 2131755256;
        alertStringIds[27] = 2131755257;
        alertStringIds[28] = 2131755258;
        alertStringIds[29] = 2131755259;
        alertStringIds[30] = 2131755261;
        alertStringIds[31] = 2131755262;
        alertStringIds[32] = 2131755263;
        alertStringIds[33] = 2131755264;
        alertStringIds[34] = 2131755265;
        alertStringIds[35] = 2131755266;
        alertStringIds[36] = 2131755267;
        alertStringIds[37] = 2131755268;
        alertStringIds[38] = 2131755269;
        alertStringIds[39] = 2131755270;
        alertStringIds[40] = 2131755272;
        alertStringIds[41] = 2131755273;
        alertStringIds[42] = 2131755274;
        alertStringIds[43] = 2131755275;
        alertStringIds[44] = 2131755276;
        alertStringIds[45] = 2131755277;
        alertStringIds[46] = 2131755278;
        alertStringIds[47] = 2131755279;
        alertStringIds[48] = 2131755280;
        alertStringIds[49] = 2131755281;
        alertStringIds[50] = 2131755283;
        alertStringIds[51] = 2131755284;
        alertStringIds[52] = 2131755285;
        alertStringIds[53] = 2131755286;
        alertStringIds[54] = 2131755287;
        alertStringIds[55] = 2131755288;
        alertStringIds[56] = 2131755289;
        alertStringIds[57] = 2131755290;
        alertStringIds[58] = 2131755291;
        alertStringIds[59] = 2131755292;
        alertStringIds[60] = 2131755294;
        alertStringIds[61] = 2131755295;
        alertStringIds[62] = 2131755296;
        alertStringIds[63] = 2131755297;
        alertStringIds[64] = 2131755298;
        alertStringIds[65] = 2131755299;
        alertStringIds[66] = 2131755300;
        alertStringIds[67] = 2131755301;
        alertStringIds[68] = 2131755302;
        alertStringIds[69] = 2131755303;
        alertStringIds[70] = 2131755305;
        alertStringIds[71] = 2131755306;
        alertStringIds[72] = 2131755307;
        alertStringIds[73] = 2131755308;
        alertStringIds[74] = 2131755309;
        alertStringIds[75] = 2131755310;
        alertStringIds[76] = 2131755311;
        alertStringIds[77] = 2131755312;
        alertStringIds[78] = 2131755313;
        alertStringIds[79] = 2131755314;
        alertStringIds[80] = 2131755316;
        alertStringIds[81] = 2131755317;
        alertStringIds[82] = 2131755318;
        alertStringIds[83] = 2131755319;
        alertStringIds[84] = 2131755320;
        alertStringIds[85] = 2131755321;
        alertStringIds[86] = 2131755322;
        alertStringIds[87] = 2131755323;
        alertStringIds[88] = 2131755324;
        alertStringIds[89] = 2131755325;
        alertStringIds[90] = 2131755327;
        alertStringIds[91] = 2131755328;
        alertStringIds[92] = 2131755329;
        alertStringIds[93] = 2131755330;
        alertStringIds[94] = 2131755331;
        alertStringIds[95] = 2131755332;
        alertStringIds[96] = 2131755333;
        alertStringIds[97] = 2131755334;
        alertStringIds[98] = 2131755335;

    }

    /**
     * Four slots, so valid indexes run from 0 to 3. These are literal resource ids as well and
     * must track the generated resources in the same way.
     */
    public static int[] extraStringIds = new int[4];

    static {
        extraStringIds[0] = 2131756573;
        extraStringIds[1] = 2131756574;
        extraStringIds[2] = 2131756575;
        extraStringIds[3] = 2131756576;

    }

}
