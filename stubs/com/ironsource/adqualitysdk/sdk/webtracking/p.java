// Stand-in for the ironSource ad-quality SDK (not served by any registry): the owner a session belongs to.
package com.ironsource.adqualitysdk.sdk.webtracking;

public class p<A, B> {
}
