package com.rallarel.loconautics.compat.cbc;

public final class CbcRecoilHandler { }
