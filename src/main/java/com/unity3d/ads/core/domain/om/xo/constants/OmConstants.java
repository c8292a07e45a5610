/*
 * Holds eight fixed int codes as public static final constants in a final class that declares no
 * other members.
 */
package com.unity3d.ads.core.domain.om.xo.constants;

public final class OmConstants {

    public static final int ALPHA_CODE = -1684361778;
    public static final int BETA_CODE = 1571207292;
    public static final int GAMMA_CODE = -249694400;
    public static final int DELTA_CODE = -717361448;
    public static final int EPSILON_CODE = -1824542240;
    public static final int ZETA_CODE = -354316588;
    public static final int ETA_CODE = -701775295;
    public static final int THETA_CODE = -633500892;
}
