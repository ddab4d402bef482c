package sa.braritra.portal.feature.shell
