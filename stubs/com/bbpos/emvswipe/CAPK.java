package com.bbpos.emvswipe;

/**
 * Stand-in for the BBPOS reader SDK's CA public key record. The app only names the type in
 * listener callbacks that this stand-in never makes, so it holds nothing.
 */
public class CAPK {
}
