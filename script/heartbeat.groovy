log.info("cron task fired")
