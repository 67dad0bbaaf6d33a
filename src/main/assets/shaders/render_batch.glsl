// Textured vertices with a colour multiplier and a colour offset each.
uniform mat4 uMVMatrix;
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute vec4 aColor;
attribute vec4 aColorOffset;
varying vec2 vTexCoord;
varying vec4 vColor;
varying vec4 vColorOffset;
void main() {
    vTexCoord = aTexCoord;
    vColor = aColor;
    vColorOffset = aColorOffset;
    gl_Position = uMVMatrix * vec4(aPosition, 0.0, 1.0);
}
#fragment
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
varying vec4 vColor;
varying vec4 vColorOffset;
void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord) * vColor + vColorOffset;
}
