/*
 * Lists three curve kinds; nextInRotation returns the following constant, wrapping from the last
 * to the first.
 */
package com.cyreno.spider;

enum FoundationCurveType
{
    QUAD_BEZ,
    CUBIC_BEZ,
    RANDOM_QUAD_BEZ;

    public FoundationCurveType nextInRotation()
    {
        FoundationCurveType[] vals = FoundationCurveType.values();
        return vals[(this.ordinal() + 1 >= vals.length) ? 0 : (this.ordinal() + 1)];
    }

}
