package com.sytavik.knxpressoutility.utilitys;

public abstract class Utlitys4Utilty {

    public abstract int[] get_Objekt_Namen();

    public abstract int[] get_Objekt_Typen();

    public abstract int[] get_Objekt_Flags();

    public abstract void kommunikationsobjekt_empfangen(String[] obj_wert, boolean[] obj_update_flag);

    // Konventiert ein Float werte zunächst in einen DPT9 Wert
    public static int float2DPT9(float pWert) {
        // multipliziere mit 100 um 2 Stehlen nach dem Komma zu bekommen
        int number = Math.round(pWert * 100);

        int sign = 0;
        if (number < 0) {
            sign = 1;
            number *= -1;
        }


        //  Mantisse darf nicht größer 11 bit sein
        int exponent = 0;
        // Halving drops low bits: 25.5 gives 2550, then 1275 with exponent 1, so the result is
        // 0x0CFB.
        while (number > 0x7FF) { // 0111 1111 1111 (2^11 - 1)
            number /= 2;
            ++exponent;
        } // end while

        int exponentBits = exponent * 0x800; // 2^11

        //  Negative zahlen werden anders gespeichert:
        //  Vorzeichenbit plus Zweierkomplement der Mantisse
        if (sign != 0) { // Beginn if sign & 0x8000
            // -1.0 gives mantissa 100, so the result is 0x8800 - 100 = 0x879C.
            return 0x8800 - number + exponentBits;
        } // Ende  if sign & 0x8000
        return number + exponentBits;
    }
}
