/*
 * Constants follow the order in which a frame's fields arrive.
 */
package ca.galsaren.meter;

/**
 * Where ConnectedThread stands in a frame: STX(2), command, length, data, BCC, ETX(3).
 */
enum FrameState {
	STX,
	CMD,
	LEN,
	DATA,
	BCC,
	ETX
}
