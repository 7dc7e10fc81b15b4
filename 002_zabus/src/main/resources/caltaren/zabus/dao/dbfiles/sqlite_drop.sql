DROP TABLE IF EXISTS versions;

DROP TABLE IF EXISTS upgrade;

DROP TABLE IF EXISTS "user";

DROP TABLE IF EXISTS user_doctor_order;

DROP TABLE IF EXISTS printing_settings_footer;

DROP TABLE IF EXISTS appointment;

DROP TABLE IF EXISTS appointment_history;

