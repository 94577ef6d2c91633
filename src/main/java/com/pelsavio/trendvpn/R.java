package com.pelsavio.trendvpn;

public final class R
{
    private R() {}
    public static final class string
    {
        public static final int app_name = com.pelsavio.tmmspersonal.apac.R.string.app_name;

        private string() {}
    }

}
