DROP TABLE IF EXISTS versions;

DROP TABLE IF EXISTS upgrade;

DROP TABLE IF EXISTS "user";

DROP TABLE IF EXISTS user_doctor_order;

DROP TABLE IF EXISTS printing_settings_footer;

DROP TABLE IF EXISTS appointment;

DROP TABLE IF EXISTS appointment_history;

DROP TABLE IF EXISTS ewus_profile

DROP TABLE IF EXISTS prescription

DROP TABLE IF EXISTS prescription_series

DROP TABLE IF EXISTS photo

DROP TABLE IF EXISTS "authorization"

DROP TABLE IF EXISTS appointment_tooth

DROP TABLE IF EXISTS patient

DROP TABLE IF EXISTS city

