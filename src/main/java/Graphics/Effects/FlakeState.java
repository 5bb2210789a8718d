/*
 * Per-flake rotation direction, rotation speed and horizontal velocity, kept beside each flake
 * sprite.
 */
package Graphics.Effects;

class FlakeState {
	float rotationDir = 0f;
	float rotationSpeed = 0f;
	float vx = 0f;
}
