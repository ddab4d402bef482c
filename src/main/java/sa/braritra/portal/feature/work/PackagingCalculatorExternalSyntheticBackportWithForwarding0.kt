package sa.braritra.portal.feature.work

class `PackagingCalculator$$ExternalSyntheticBackportWithForwarding0`
