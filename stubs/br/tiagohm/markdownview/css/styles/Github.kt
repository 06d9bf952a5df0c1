// Stand-in for br.tiagohm.markdownview's GitHub style sheet: CSS rules, later ones overriding earlier ones.
package br.tiagohm.markdownview.css.styles

class Github {
    private val rules = mutableListOf(
        "body { font-family: sans-serif; line-height: 1.5; color: #24292e; padding: 8px }",
        "code, pre { background-color: #f6f8fa }"
    )

    fun addRule(selector: String, vararg declarations: String) {
        rules.add("$selector { ${declarations.joinToString("; ")} }")
    }

    override fun toString() = rules.joinToString("\n")
}
