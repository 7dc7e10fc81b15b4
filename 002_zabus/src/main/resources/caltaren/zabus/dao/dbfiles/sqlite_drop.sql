DROP TABLE IF EXISTS ewus_profile

DROP TABLE IF EXISTS prescription

DROP TABLE IF EXISTS prescription_series

DROP TABLE IF EXISTS photo

DROP TABLE IF EXISTS "authorization"

DROP TABLE IF EXISTS appointment_tooth

DROP TABLE IF EXISTS patient

DROP TABLE IF EXISTS city

