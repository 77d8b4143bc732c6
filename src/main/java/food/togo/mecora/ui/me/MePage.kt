package food.togo.mecora.ui.me

/** Pages of the Me tab. */
private enum class MePage { Profile, Premium, MyCourses, Voice, Languages, Feedback, Settings }
