attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform mat4 mMatrix;
varying vec2 textureCoordinate;

void main() {
    gl_Position = mMatrix * aPosition;
    textureCoordinate = aTextureCoord.xy;
}
