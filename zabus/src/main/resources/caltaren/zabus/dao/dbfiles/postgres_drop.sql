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

DROP SEQUENCE IF EXISTS ewus_profile_ewus_profile_id_seq

DROP SEQUENCE IF EXISTS prescription_prescription_id_seq

DROP SEQUENCE IF EXISTS prescription_series_prescription_series_id_seq

DROP SEQUENCE IF EXISTS photo_photo_id_seq

DROP SEQUENCE IF EXISTS authorization_authorization_id_seq

DROP SEQUENCE IF EXISTS appointment_tooth_appointment_tooth_id_seq

DROP SEQUENCE IF EXISTS patient_patientid_seq

DROP SEQUENCE IF EXISTS city_cityid_seq

