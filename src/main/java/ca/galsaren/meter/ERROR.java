/*
 * Codes carried in arg1 of MESSAGE_METER_ERROR and returned by transmit and sendCommand, where OK
 * means success.
 */
package ca.galsaren.meter;

public final class ERROR {
    public static final int OK = 0;
    public static final int CONNECT_FAILED = 1;
    public static final int LOST_CONNECTION = 2;
    public static final int COMMAND_FAILED = 3;
    public static final int COMMAND_TIMED_OUT = 4;
}
