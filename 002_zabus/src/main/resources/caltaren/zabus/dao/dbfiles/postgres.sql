CREATE TABLE city (
    cityid serial PRIMARY KEY,
    city text NOT NULL UNIQUE
)

CREATE TABLE patient (
    patientid serial PRIMARY KEY,
    nr integer,
    firstname text,
    lastname text,
    birthday date,
    cityid integer,
    citycode text,
    country text,
    street text,
    phonenumber text,
    phonenumber2 text,
    phonehomenumber text,
    email text,
    alergia text,
    nadcisnienie boolean NOT NULL DEFAULT false,
    cukrzyca boolean NOT NULL DEFAULT false,
    chorobaserca text,
    astma boolean NOT NULL DEFAULT false,
    skazakrwotoczna boolean NOT NULL DEFAULT false,
    epilepsja boolean NOT NULL DEFAULT false,
    zoltaczka boolean NOT NULL DEFAULT false,
    zoltaczkadata date,
    zoltaczkatype text,
    gruzlica boolean NOT NULL DEFAULT false,
    aids boolean NOT NULL DEFAULT false,
    przeszczep boolean NOT NULL DEFAULT false,
    choroby text,
    przyjmowaneleki text,
    znieczulony boolean NOT NULL DEFAULT false,
    remindersms boolean NOT NULL DEFAULT false,
    remindersms2 boolean NOT NULL DEFAULT false,
    reminderemail boolean NOT NULL DEFAULT false,
    reminderold boolean NOT NULL DEFAULT true,
    reminderold_time text,
    oldremindsent boolean NOT NULL DEFAULT false,
    wadyzgryzu text,
    modificationdate timestamp without time zone,
    login text,
    pesel text,
    doc_type text,
    gender text,
    createdate timestamp without time zone,
    doctorid integer,
    last_appointment timestamp without time zone
)

CREATE TABLE appointment_tooth (
    appointment_tooth_id serial PRIMARY KEY,
    appointmentid integer NOT NULL,
    toothnumber integer NOT NULL,
    tooth_type text,
    crown_state integer NOT NULL DEFAULT 0,
    plate_state integer NOT NULL DEFAULT 0,
    area_states text,
    edge_states text
)

CREATE TABLE "authorization" (
    authorization_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    imie text,
    nazwisko text,
    typ text,
    data timestamp without time zone
)

CREATE TABLE photo (
    photo_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    login text,
    description text,
    data timestamp without time zone,
    image bytea,
    thumb bytea
)

CREATE TABLE prescription_series (
    prescription_series_id serial PRIMARY KEY,
    user_id integer,
    number_from text,
    number_to text,
    data timestamp without time zone
)

CREATE TABLE prescription (
    prescription_id serial PRIMARY KEY,
    patient_id integer NOT NULL,
    prescription_series_id integer,
    number text,
    data timestamp without time zone,
    content text
)

CREATE TABLE ewus_profile (
    ewus_profile_id serial PRIMARY KEY,
    login text,
    password text,
    domain text,
    auto_update boolean NOT NULL DEFAULT false
)

