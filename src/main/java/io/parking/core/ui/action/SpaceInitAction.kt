/*
 * Action typed for a nullable Space whose payload is always null.
 */
package io.parking.core.ui.action

import io.parking.core.data.space.Space
import io.parking.core.ui.base.Action

class SpaceInitAction : Action<Space?>(null)
