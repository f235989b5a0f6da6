/*
 * Reuses the unlicensed-application dialog activity unchanged under this package's own class.
 */
package com.melvitor.documentscanner;

import com.melvitor.infrastructure.licensing.PiratedActivity;

public class TakeoffActivity extends PiratedActivity {}
