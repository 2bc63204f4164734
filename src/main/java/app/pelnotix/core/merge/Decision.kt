/*
 * Represents the result of one merge step: create a new event from a Planned draft, route it to
 * review, drop it with a reason, or update an existing TinyEvent.
 */
package app.pelnotix.core.merge

import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.TinyEvent

/**
 * Because the interface is sealed, a when over Decision can be exhaustive, so adding a new case
 * makes every such when fail to compile until it handles that case.
 */
sealed interface Decision {
    /** 按草案创建新事件。 */
    data class Create(val planned: Planned) : Decision

    /** 进入待整理箱，结构化保留，不静默覆写。 */
    data class Review(
        val reason: InboxReason,
        val action: EventAction,
        val targetId: String?,
        val note: String,
    ) : Decision

    /** 不发生任何变更。 */
    data class Drop(val why: String) : Decision

    /** 对已有事件做增量更新。 */
    data class Update(
        val target: TinyEvent,
        val planned: Planned,
        val changed: Set<String>,
    ) : Decision
}
