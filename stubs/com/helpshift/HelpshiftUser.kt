// Stand-in for the Helpshift SDK's HelpshiftUser (com.helpshift, not served): the identity a
// support user signs in with, made by its Builder.
package com.helpshift

class HelpshiftUser private constructor(
  val identifier: String?,
  val email: String?,
  val name: String?
) {
  class Builder(private val identifier: String?, private val email: String?) {
    private var name: String? = null

    fun setName(name: String?): Builder = apply { this.name = name }

    fun build(): HelpshiftUser = HelpshiftUser(identifier, email, name)
  }
}
