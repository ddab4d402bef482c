package sa.braritra.portal.feature.purchases

/** AI advisory tones. */
internal enum class Tone { OK, WARN, ERROR, INFO }
