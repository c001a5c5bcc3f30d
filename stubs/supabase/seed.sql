-- Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
-- seed.sql: the stand-in's own auth and storage tables, then sample data. Loaded after supabase/schema.sql.
--
-- Sign-in accounts (email / password):
--   admin@snapdragonlab.test   / admin-pass-1    Administrator, approved
--   staff@snapdragonlab.test   / staff-pass-1    Approved Staff, approved, driver (location tracking off)
--   client@snapdragonlab.test  / client-pass-1   User (a client practice), approved
--   pending@snapdragonlab.test / pending-pass-1  User, awaiting approval

-- Stand-in only: accounts and sessions (Supabase keeps these in its own auth schema).
create schema auth;
create table auth.users (
    id uuid primary key,
    email text not null unique,
    encrypted_password text not null,
    user_metadata jsonb not null default '{}',
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(),
    last_sign_in_at timestamptz
);
create table auth.refresh_tokens (
    token text primary key,
    user_id uuid not null references auth.users(id) on delete cascade,
    session_id uuid not null,
    revoked boolean not null default false,
    created_at timestamptz not null default now()
);

-- Stand-in only: buckets and stored objects (the files themselves lie on disk).
create schema storage;
create table storage.buckets (
    id text primary key,
    public boolean not null default false
);
create table storage.objects (
    id uuid primary key default gen_random_uuid(),
    bucket_id text not null references storage.buckets(id),
    name text not null,
    size bigint not null default 0,
    mimetype text,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(),
    unique (bucket_id, name)
);
insert into storage.buckets (id, public) values ('avatars', true), ('case-files', false), ('message-files', false);

-- Accounts and their staff rows (same uuid).
insert into auth.users (id, email, encrypted_password) values
    ('00000000-0000-4000-a000-000000000001', 'admin@snapdragonlab.test', crypt('admin-pass-1', gen_salt('bf'))),
    ('00000000-0000-4000-a000-000000000002', 'staff@snapdragonlab.test', crypt('staff-pass-1', gen_salt('bf'))),
    ('00000000-0000-4000-a000-000000000003', 'client@snapdragonlab.test', crypt('client-pass-1', gen_salt('bf'))),
    ('00000000-0000-4000-a000-000000000004', 'pending@snapdragonlab.test', crypt('pending-pass-1', gen_salt('bf')));

insert into staff (id, email, name, role, approved, phone, specialty, is_driver, location_tracking_enabled) values
    ('00000000-0000-4000-a000-000000000001', 'admin@snapdragonlab.test', 'Ada Admin', 'Administrator', true, '555-0101', null, false, false),
    ('00000000-0000-4000-a000-000000000002', 'staff@snapdragonlab.test', 'Sam Staff', 'Approved Staff', true, '555-0102', 'Fixed', true, false),
    ('00000000-0000-4000-a000-000000000003', 'client@snapdragonlab.test', 'Dr. Casey Client', 'User', true, '555-0103', null, false, false),
    ('00000000-0000-4000-a000-000000000004', 'pending@snapdragonlab.test', 'Pat Pending', 'User', false, null, null, false, false);

insert into clients (id, name) values
    ('00000000-0000-4000-b000-000000000001', 'Bright Smile Dental'),
    ('00000000-0000-4000-b000-000000000002', 'Riverside Family Dentistry'),
    ('00000000-0000-4000-b000-000000000003', 'Oak Street Orthodontics');

-- Cases: order numbers 1001-1006 from the sequence; due dates relative to today.
insert into cases (id, submitted_by, patient_ref, case_type, case_class, notes, rush, status, tooth_numbers,
                   practice_name, client_id, due_date, impression_type, pan_id, archived, assigned_to, created_at) values
    ('00000000-0000-4000-c000-000000000001', '00000000-0000-4000-a000-000000000003', 'PT-001', 'Crown / Bridge', 'Fixed',
     'Shade A2', false, 'Submitted', '{14,15}', 'Bright Smile Dental', '00000000-0000-4000-b000-000000000001',
     current_date + 3, 'Digital Scan', null, false, null, now() - interval '1 day'),
    ('00000000-0000-4000-c000-000000000002', '00000000-0000-4000-a000-000000000003', 'PT-002', 'Complete Denture', 'Removable',
     null, true, 'Try-In', null, 'Bright Smile Dental', '00000000-0000-4000-b000-000000000001',
     date_trunc('month', current_date)::date + 20, 'Physical Impression', 'PAN-1001', false,
     '00000000-0000-4000-a000-000000000002', now() - interval '3 days'),
    ('00000000-0000-4000-c000-000000000003', '00000000-0000-4000-a000-000000000001', 'PT-003', 'Implant Restoration', 'Fixed',
     'Screw-retained', false, 'In Design', '{30}', 'Riverside Family Dentistry', '00000000-0000-4000-b000-000000000002',
     date_trunc('month', current_date)::date + 10, 'Digital Scan', null, false, '00000000-0000-4000-a000-000000000002',
     now() - interval '2 days'),
    ('00000000-0000-4000-c000-000000000004', '00000000-0000-4000-a000-000000000003', 'PT-004', 'Night Guard', 'Removable',
     null, false, 'Delivered', null, 'Bright Smile Dental', '00000000-0000-4000-b000-000000000001',
     current_date - 20, 'Digital Scan', null, true, null, now() - interval '30 days'),
    ('00000000-0000-4000-c000-000000000005', '00000000-0000-4000-a000-000000000002', 'PT-005', 'Partial / Flipper', 'Removable',
     null, false, 'Submitted', null, 'Oak Street Orthodontics', '00000000-0000-4000-b000-000000000003',
     current_date + 40, 'Physical Impression', null, false, null, now());

insert into case_attachments (case_id, uploaded_by, file_path, file_name, file_size) values
    ('00000000-0000-4000-c000-000000000001', '00000000-0000-4000-a000-000000000003',
     '00000000-0000-4000-c000-000000000001/scan-notes.txt', 'scan-notes.txt', 27);
insert into storage.objects (bucket_id, name, size, mimetype) values
    ('case-files', '00000000-0000-4000-c000-000000000001/scan-notes.txt', 27, 'text/plain');

insert into case_status_history (case_id, status, changed_by, changed_at) values
    ('00000000-0000-4000-c000-000000000002', 'Try-In', '00000000-0000-4000-a000-000000000002', now() - interval '1 day'),
    ('00000000-0000-4000-c000-000000000004', 'Delivered', '00000000-0000-4000-a000-000000000002', now() - interval '10 days');

insert into app_releases (version_name, apk_url, release_notes) values
    ('2.5', 'https://downloads.snapdragonlab.test/snapdragonlab-2.5.apk', 'Faster case list and camera fixes.');
