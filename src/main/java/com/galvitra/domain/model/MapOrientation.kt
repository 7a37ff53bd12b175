/*
 * Maps north-up and course-up map rotation to stored preference strings.
 */
package com.galvitra.domain.model

enum class MapOrientation(val preferenceValue: String) {
    NORTH_UP("north"),
    COURSE_UP("course")
}
