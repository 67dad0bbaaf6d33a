package rs.lib.mp.gl

import android.opengl.GLES20

/**
 * A GL program built from one source file holding both stages, split at "#fragment".
 */
class Shader(val path: String, val source: String) {
    private var program = 0
    private val uniformLocations = HashMap<String, Int>()
    var useCount = 0
        internal set

    /**
     * With no "#fragment" in the source, the whole source is the vertex stage and fragmentSource
     * below is empty; the mark itself belongs to neither stage.
     */
    val vertexSource: String
        get() = source.substringBefore(FRAGMENT_MARK)

    val fragmentSource: String
        get() = source.substringAfter(FRAGMENT_MARK, "")

    fun bind() {
        // Zero means "not linked yet", so the first bind compiles and links, and a bind after
        // dispose builds the program again.
        if (program == 0) program = link()
        GLES20.glUseProgram(program)
    }

    private fun link(): Int {
        val p = GLES20.glCreateProgram()
        val vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        GLES20.glAttachShader(p, vs)
        GLES20.glAttachShader(p, fs)
        GLES20.glLinkProgram(p)
        // Once the program is linked, the shader objects are no longer needed and are detached and
        // deleted.
        GLES20.glDetachShader(p, vs)
        GLES20.glDetachShader(p, fs)
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        return p
    }

    private fun compile(type: Int, text: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, text)
        GLES20.glCompileShader(s)
        return s
    }

    /**
     * Each name is queried once and then cached, including names that return -1.
     */
    private fun location(name: String): Int =
        uniformLocations.getOrPut(name) { GLES20.glGetUniformLocation(program, name) }

    fun setUniformMatrix(location: Int, value: FloatArray, count: Int) {
        // count is the number of 4x4 matrices, read from the start of value, so value needs 16 *
        // count floats.
        GLES20.glUniformMatrix4fv(location, count, false, value, 0)
    }

    fun setUniformMatrix(name: String, value: FloatArray, count: Int) = setUniformMatrix(location(name), value, count)

    /**
     * Sets count vec4 values.
     */
    fun setUniformVector(location: Int, value: FloatArray, count: Int) {
        GLES20.glUniform4fv(location, count, value, 0)
    }

    fun dispose() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    companion object {
        const val FRAGMENT_MARK = "#fragment"
    }
}

/**
 * Shares shaders by path between the drawables of a renderer.
 */
class ShaderManager {
    private val shaders = HashMap<String, Shader>()

    fun get(path: String, load: () -> String): Shader {
        val shader = shaders.getOrPut(path) { Shader(path, load()) }
        // Each get counts a use, including the one that creates the shader.
        shader.useCount++
        return shader
    }

    /**
     * Drops one use; the last one, or dispose, frees the program.
     */
    fun release(shader: Shader?, dispose: Boolean) {
        shader ?: return
        shader.useCount--
        if (shader.useCount <= 0 && dispose) {
            shader.dispose()
            shaders.remove(shader.path)
        }
    }

    fun clear() {
        // clear frees every program whatever its useCount.
        for (s in shaders.values) s.dispose()
        shaders.clear()
    }
}
