// A disc or ring: the quad's pixels inside the outer radius and outside the inner one take the colour.
uniform mat4 uMVMatrix;
attribute vec2 aPosition;
void main() {
    gl_Position = uMVMatrix * vec4(aPosition, 0.0, 1.0);
}
#fragment
precision mediump float;
// rgb, alpha, centre (x, y), start radius, end radius
uniform vec4 uParams[2];
void main() {
    float d = distance(gl_FragCoord.xy, uParams[1].xy);
    if (d > uParams[1].z || d < uParams[1].w) discard;
    gl_FragColor = vec4(uParams[0].rgb, uParams[0].a);
}
